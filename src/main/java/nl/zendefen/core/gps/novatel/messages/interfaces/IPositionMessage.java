/*
 * Declares read-only accessors a position message exposes: solution status and position type,
 * latitude, longitude and height above mean sea level in double precision, undulation and datum,
 * float standard deviations for each axis, satellite counts, base station identity, differential
 * and solution age in seconds, and three bitfield views of extended status and signal usage.
 */
package nl.zendefen.core.gps.novatel.messages.interfaces;

import nl.zendefen.core.gps.novatel.bitfields.ExtendedSolutionStatus;
import nl.zendefen.core.gps.novatel.bitfields.GPSGLONASSSignalMask;
import nl.zendefen.core.gps.novatel.bitfields.GalileoBeiDouSignalMask;
import nl.zendefen.core.gps.novatel.enums.DatumID;
import nl.zendefen.core.gps.novatel.enums.PositionVelocityType;
import nl.zendefen.core.gps.novatel.enums.SolutionStatus;

public interface IPositionMessage
{
	ExtendedSolutionStatus getExtendedSolutionStatus();
	GPSGLONASSSignalMask getGPSGLONASSSignalMask();
	GalileoBeiDouSignalMask getGalileoBeiDouSignalMask();

	String getBaseStationID();
	float getDifferentialAgeSeconds();
	float getSolutionAgeSeconds();

	SolutionStatus getSolutionStatus();
	PositionVelocityType getPositionType();

	double getLatitudeDegrees();
	double getLongitudeDegrees();
	double getHeightMSLMetres();

	float getUndulation();
	DatumID getDatumID();

	float getLatitudeStdDev();
	float getLongitudeStdDev();
	float getHeightStdDev();

	short getNumberOfSatellitesTracked();
	short getNumberOfSatellitesInSolution();
}
