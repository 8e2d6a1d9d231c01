/*
 * Drives a virtual pan-tilt-zoom view by writing shift and zoom values into a
 * PTZBlitAttributesUpdater. Callers work in degrees, and the private mappers divide or multiply X
 * and Y by 360 on the way to and from the updater, while zoom passes through unchanged.
 * setPosition applies at once, but moveAbsolute, moveRelative and moveContinuous only record an
 * active move. updatePosition must then be called repeatedly to step the view along that move and
 * to clear it once it has finished. mvmtLock serialises starting, stopping and replacing the
 * active move.
 */
package nl.zendefen.smartpano.mms.worker;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.graphics.gles.blit.PTZBlitAttributesUpdater;
import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;
import nl.zendefen.mms.core.workerextensions.ptz.IPTZNode;
import nl.zendefen.mms.core.workerextensions.ptz.IPTZPreset;
import nl.zendefen.mms.core.workerextensions.ptz.movement.FiniteMove;
import nl.zendefen.mms.core.workerextensions.ptz.movement.IPTZMove;
import nl.zendefen.mms.core.workerextensions.ptz.movement.InfiniteMove;
import nl.zendefen.mms.core.workerextensions.ptz.movement.PTZMoveType;

public class SmartPanoPTZNode implements IPTZNode {

  private final static String logtag = "SmartPanoPTZNode";

  private final String display_name;

  private final String token;

  private final PTZSpeed default_speed;

  /**
   * Guards replacement of active_move so that a start, stop or direct set does not interleave with
   * another.
   */
  private final Object mvmtLock = new Object();

  /**
   * Null means no move is running, so updatePosition does nothing.
   */
  private IPTZMove active_move = null;

  private final PTZBlitAttributesUpdater blit_updater;

  public SmartPanoPTZNode(String token, String display_name,
                          PTZBlitAttributesUpdater blit_updater,
                          PTZSpeed default_speed) {
    // Every argument is mandatory; a null throws NullPointerException at construction.
    this.token = Objects.requireNonNull(token);
    this.display_name = Objects.requireNonNull(display_name);
    this.blit_updater = Objects.requireNonNull(blit_updater);
    this.default_speed = Objects.requireNonNull(default_speed);
  }

  private static PTZPosition mapMMSToGLES(PTZPosition ptzPositionMMS) {
    // Degrees are divided by 360 for X,Y; zoom is passed through unchanged
    PTZPosition ptzPositionGLES = new PTZPosition();
    if (ptzPositionMMS.hasX()) {
      // For example 90 degrees becomes 0.25 and -180 becomes -0.5.
      ptzPositionGLES.setX(ptzPositionMMS.getX() / 360);
    }
    if (ptzPositionMMS.hasY()) {
      ptzPositionGLES.setY(ptzPositionMMS.getY() / 360);
    }
    if (ptzPositionMMS.hasZoom()) {
      ptzPositionGLES.setZoom(ptzPositionMMS.getZoom());
    }
    return ptzPositionGLES;
  }

  private static PTZPosition mapGLESToMMS(PTZPosition ptzPositionGLES) {
    // In GLES coordinates always map [-1, 1] for X,Y to the full range of
    // motion, and [0,max] for zoom to however much zoom capability there is
    PTZPosition ptzPositionMMS = new PTZPosition();
    if (ptzPositionGLES.hasX()) {
      // Inverse of mapMMSToGLES, so a shift of 0.25 reads back as 90 degrees.
      ptzPositionMMS.setX(ptzPositionGLES.getX() * 360);
    }
    if (ptzPositionGLES.hasY()) {
      ptzPositionMMS.setY(ptzPositionGLES.getY() * 360);
    }
    if (ptzPositionGLES.hasZoom()) {
      ptzPositionMMS.setZoom(ptzPositionGLES.getZoom());
    }
    return ptzPositionMMS;
  }

  @Override
  public String getToken() {
    return this.token;
  }

  @Override
  public String getName() {
    return this.display_name;
  }

  @Override
  public int getMaxPresets() {
    // No presets are supported, so the limit is zero and the list is always empty.
    return 0;
  }

  @Override
  public IPTZPreset[] getPresets() {
    return new IPTZPreset[0];
  }

  @Override
  public PTZSpeed getDefaultSpeed() {
    return this.default_speed;
  }

  @Override
  public double getDefaultTimeout() {
    /* NO-OP - No Timeout in blitting. */
    return 0;
  }

  // GLES will always return a fully populated setup, so no null checks needed
  private PTZPosition getPositionGLES() {
    PTZPosition ptzPosition = new PTZPosition();
    ptzPosition.setX(blit_updater.getShiftX());
    ptzPosition.setY(blit_updater.getShiftY());
    ptzPosition.setZoom(blit_updater.getZoomFactor());
    return ptzPosition;
  }

  @Override
  public PTZPosition getPosition() {
    return mapGLESToMMS(getPositionGLES());
  }

  private void setPositionDirect(PTZPosition ptzPosition) {
    PTZPosition ptzPositionGLES = mapMMSToGLES(ptzPosition);
    // setPTZ takes zoom first and then X and Y, each narrowed from double to float.
    blit_updater.setPTZ((float) ptzPositionGLES.getZoom(),
        (float) ptzPositionGLES.getX(),
        (float) ptzPositionGLES.getY());
  }

  private PTZPosition completePositionAbsoluteDegrees(PTZPosition ptzPosition) {
    // Starts from the live position so that axes the caller left unset keep their current values;
    // a request with only X=45 keeps the current Y and zoom.
    PTZPosition currentPTZPosition = getPosition();
    if (ptzPosition.hasX()) currentPTZPosition.setX(ptzPosition.getX());
    if (ptzPosition.hasY()) currentPTZPosition.setY(ptzPosition.getY());
    if (ptzPosition.hasZoom()) currentPTZPosition.setZoom(ptzPosition.getZoom());
    return currentPTZPosition;
  }

  @Override
  public void setPosition(PTZPosition ptzPosition) {
    // About input
    // The input for the X,Y coordinates is in degrees; missing axes are
    // completed from the current position.
    Objects.requireNonNull(ptzPosition);

    ptzPosition = completePositionAbsoluteDegrees(ptzPosition);

    synchronized (mvmtLock) {
      // Dropping the active move first means the next updatePosition call returns early instead of
      // pulling the view back toward the old move.
      active_move = null;
      setPositionDirect(ptzPosition);
    }
  }

  @Override
  public void moveStop() {
    synchronized (mvmtLock) {
      // Only clears the move; the view stays wherever the last updatePosition left it.
      active_move = null;
    }
  }

  @Override
  public void moveAbsolute(PTZPosition position, PTZSpeed speed) {
    // About input
    // The input for the X,Y coordinates is in degrees; zoom is in the same units that getPosition
    // reports, as in setPosition.
    Objects.requireNonNull(position);

    synchronized (mvmtLock) {
      // getPosition returns degrees, so the move starts from the current position in MMS units.
      PTZPosition currentPosition = getPosition();

      // Always take the default speed if it's not specified, but don't pollute
      // the speed object when no zoom is set, since a null zoom return value is
      // used to determine whether or not zoom should be set to begin with
      if (position.hasX() && !speed.hasX()) {
        speed.setX(default_speed.getX());
      }
      if (position.hasY() && !speed.hasY()) {
        speed.setY(default_speed.getY());
      }
      if (position.hasZoom() && !speed.hasZoom()) {
        speed.setZoom(default_speed.getZoom());
      }
      FiniteMove finiteMove =
          new FiniteMove(currentPosition, position, PTZMoveType.Absolute, speed);
      Logger.debug(logtag,(String.format("Started absolute PTZ move: %s", finiteMove.toString())));
      // Replacing active_move drops any running move; the new one advances only through later
      // updatePosition calls.
      active_move = finiteMove;
    }
  }

  @Override
  public void moveRelative(PTZPosition position, PTZSpeed speed) {
    Objects.requireNonNull(position);

    synchronized (mvmtLock) {
      // The target begins as the current position, and each given axis is offset by its relative
      // amount.
      PTZPosition targetPosition =
          getPosition();
      if (position.hasX()) {
        double relX = position.getX();
        // The speed keeps its magnitude but takes the sign of the step: relX=-10 with speed 0.5
        // gives speed -0.5 and a target X ten degrees below the current one.
        speed.setX(Math.abs(speed.hasX() ? speed.getX() : default_speed.getX()) * (relX < 0.0 ? -1.0d : 1.0d));  // May Be -0
        targetPosition.setX(targetPosition.getX() + relX);
      }
      if (position.hasY()) {
        double relY = position.getY();
        speed.setY(Math.abs(speed.hasY() ? speed.getY() : default_speed.getY()) * (relY < 0.0 ? -1.0d : 1.0d)); // May Be -0
        targetPosition.setY(targetPosition.getY() + relY);
      }
      if (position.hasZoom()) {
        double relZ = position.getZoom();
        speed.setZoom(Math.abs(speed.hasZoom() ? speed.getZoom() : default_speed.getZoom()) * (relZ < 0.0 ? -1.0d : 1.0d)); // May Be -0
        targetPosition.setZoom(targetPosition.getZoom() + relZ);
      }

      // Axes with no requested step still get the default speed, so every axis of the speed is set
      // before the move is built.
      if (!speed.hasX()) speed.setX(default_speed.getX());
      if (!speed.hasY()) speed.setY(default_speed.getY());
      if (!speed.hasZoom()) speed.setZoom(default_speed.getZoom());

      FiniteMove finiteMove =
          new FiniteMove(getPosition(), targetPosition, PTZMoveType.Relative, speed);
      Logger.debug(logtag,(String.format("Started relative PTZ move: %s", finiteMove.toString())));
      active_move = finiteMove;
    }
  }

  @Override
  public void moveContinuous(PTZSpeed speed) {
    Objects.requireNonNull(speed);
    // Given only a start and a speed with no target, it is ended by another move, moveStop or
    // setPosition replacing or clearing active_move.
    synchronized (mvmtLock) {
      InfiniteMove infiniteMove = new InfiniteMove(getPosition(), speed);
      Logger.debug(logtag,(String.format("Started continuous PTZ move: %s", infiniteMove.toString())));
      active_move = infiniteMove;
    }
  }

  public void updatePosition() {
    synchronized (mvmtLock) {
      IPTZMove current_move = this.active_move;
      if (current_move == null) return;
      // The move's position is in degrees, which setPositionDirect converts for the updater.
      IPTZPosition now_target = current_move.getCurrentPosition();
      // On the finishing step the end position is applied rather than the current one, and the move
      // is cleared so later calls do nothing.
      if (current_move.hasFinished()) {
        Logger.debug(logtag,("Detected end of move operation"));
        now_target = current_move.getEndPosition();
        this.active_move = null;
      }
      PTZPosition ptzPosition = new PTZPosition();
      // Copies X, Y and zoom into a PTZPosition, since setPositionDirect takes that type rather than
      // IPTZPosition. An absolute move's end may leave axes out; those keep their current values.
      if (now_target.hasX()) ptzPosition.setX(now_target.getX());
      if (now_target.hasY()) ptzPosition.setY(now_target.getY());
      if (now_target.hasZoom()) ptzPosition.setZoom(now_target.getZoom());
      setPositionDirect(completePositionAbsoluteDegrees(ptzPosition));
    }
  }
}
