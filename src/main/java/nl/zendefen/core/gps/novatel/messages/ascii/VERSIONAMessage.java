/*
 * Wraps a NovatelASCIIMessage carrying VERSIONA data: a component count in field 0 followed by
 * eight fields per component. The constructor derives the expected field count from that first
 * field and rejects any mismatch. Component objects are lightweight views that hold the backing
 * field array and a start index, then read their eight fields from it on each getter call.
 * Components can be fetched by index, copied into an array, or walked lazily through an Iterable
 * or a sequential Stream, all of which go through getComponent.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import java.util.Iterator;
import java.util.Objects;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import nl.zendefen.core.gps.novatel.enums.ComponentType;

public class VERSIONAMessage extends NovatelASCIIMessage {
	public static final String SENTENCE = "VERSIONA";
	
	/** The index at which the count of components should be placed */
	private static final int FIELDOFFSET_COMPONENT_COUNT = 0;
	
	/**
	 * Create a version message
	 * 
	 * @param raw_message The generic Novatel message to wrap around
	 */
	public VERSIONAMessage(NovatelASCIIMessage raw_message) {
		super(raw_message);
		
		// A non-numeric field 0 makes getComponentCount throw NumberFormatException out of this
		// constructor. A count of 0 expects only the count field itself.
		long expected_fields = this.getExpectedFieldCount();
		// For a count of 2 the body must have exactly 1 + 2 * 8 = 17 fields. Both 16 and 18 are
		// rejected.
		if(this.getFieldCount() != expected_fields) {
			throw new IllegalArgumentException("Got VERSIONA message with bad field count!");
		}
	}
	
	/**
	 * Gets the number of components in this version message. This
	 * is needed to calculate the number of fields that the message should
	 * consist of, and to parse the component listing.
	 * 
	 * @return The number of components in this message
	 */
	public long getComponentCount() {
		return Long.parseLong(super.getField(VERSIONAMessage.FIELDOFFSET_COMPONENT_COUNT));
	}
	
	/**
	 * Gets the number of fields that this message should be expected to consist of
	 * on this message configuration.
	 * 
	 * @return The number of fields this message should consist of
	 */
	public long getExpectedFieldCount() {
		// Computed in long arithmetic. A count of 3 gives 1 + 3 * 8 = 25 fields.
		return 1 + this.getComponentCount() * Component.FIELDCOUNT;
	}
	
	/**
	 * Obtains a component descriptor at the specified index. This is not derived
	 * from a physical object in the back-end, but rather calculated dynamically.
	 * 
	 * @param index The component index (zero-based)
	 * @return A component object for the specified index
	 */
	public Component getComponent(int index) {
		// Index equal to the count is rejected, so valid indexes run from 0 to count - 1.
		if(index >= this.getComponentCount()) {
			throw new IllegalArgumentException("Bad component index");
		}
		
		// Start index for the component: index 0 begins at field 1 and index 2 at field 17.
		// Component treats the array from getBackingData as indexed the same way as getField.
		return new Component(this.getBackingData(), 1 + index * Component.FIELDCOUNT);
	}
	
	/**
	 * Obtains an array of all components, in the order they are present in this
	 * version message.
	 * 
	 * @return An array of Component objects for all components
	 */
	public Component[] getComponents() {
		long count = this.getComponentCount();
		// The narrowing cast relies on the count already having been matched against the real
		// field count in the constructor.
		Component[] components = new Component[(int)count];
		
		for(int i = 0; i < count; i++) {
			components[i] = this.getComponent(i);
		}
		
		return components;
	}
	
	/**
	 * Obtains an iterator used for iterating over the components.
	 * @return An iterator over the components
	 */
	private Iterator<Component> getComponentIterator() {
		return new Iterator<Component>() {
			
			// Cursor holding the index of the next component to return.
			private int i=0;
			
			@Override
			public boolean hasNext() {
				// Re-reads and re-parses field 0 on every call, rather than caching the count.
				return i < VERSIONAMessage.this.getComponentCount();
			}
			
			@Override
			public Component next() {
				// Post-increment: returns the component at the current cursor, then advances it.
				return VERSIONAMessage.this.getComponent(i++);
			}
			
		};
	}
	
	/**
	 * Obtains an iterable object that will produce an iterator upon invocation.
	 * It makes it possible to iterate over the components.
	 * 
	 * @return An iterable object producing an iterator for the components
	 */
	public Iterable<Component> iterateComponents() {
		return new Iterable<VERSIONAMessage.Component>() {
			
			@Override
			public Iterator<Component> iterator() {
				// Each call hands out a fresh iterator starting at 0, so the Iterable can be
				// looped over more than once.
				return VERSIONAMessage.this.getComponentIterator();
			}
		};
	}
	
	/**
	 * Obtains a stream of the components.
	 * @return A stream of components
	 */
	public Stream<Component> getComponentsStream() {
		// Sequential stream with no declared size or characteristics. Components are built lazily,
		// only as the stream pulls them from the iterator.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this.getComponentIterator(), 0),
				false);
	}
	
	/**
	 * Obtains a stream of the components of the specified type.
	 * 
	 * @param type The type of component to obtain for
	 * @return a stream of all components of the specified type.
	 */
	public Stream<Component> getComponentsOfType(ComponentType type) {
		// Fails immediately at call time with a NullPointerException rather than later, when the
		// stream is consumed.
		Objects.requireNonNull(type);
		// Compares with ==, that is by reference identity, against the value
		// ComponentType.fromAscii returns for each component.
		return this.getComponentsStream().filter(c -> c.getComponentType() == type);
	}
	
	/**
	 * A wrapper around a section of a VERSIONA message dedicated to a certain component.
	 */
	public class Component {
		/**
		 * Fields per component. The outer class also uses it to compute the expected field count
		 * and each component's start index.
		 */
		private static final int FIELDCOUNT = 8;
		
		/**
		 * Offsets relative to self_offset, not to the start of the message.
		 */
		private static final int FIELDOFFSET_TYPE = 0;
		private static final int FIELDOFFSET_MODEL = 1;
		private static final int FIELDOFFSET_SERIAL_NUMBER = 2;
		private static final int FIELDOFFSET_HARDWARE_VERSION = 3;
		private static final int FIELDOFFSET_SOFTWARE_VERSION = 4;
		private static final int FIELDOFFSET_BOOT_VERSION = 5;
		private static final int FIELDOFFSET_FIRMWARE_COMPILE_DATE = 6;
		private static final int FIELDOFFSET_FIRMWARE_COMPILE_TIME = 7;
		
		/** The array of fields from the parent version message */
		private final String[] parent_fields;
		/** The absolute offset of this component from the parent version message */
		private final int self_offset;
		
		/**
		 * Constructs a Component object by wrapping it around a section in the parent message.
		 * 
		 * @param parent_fields An array containing the fields of the parent VERSIONA message
		 * @param self_offset The absolute offset of this component object
		 */
		public Component(String[] parent_fields, int self_offset) {
			Objects.requireNonNull(parent_fields);
			
			// Rejects the view if fewer than eight fields remain from self_offset. With length 17,
			// an offset of 9 leaves 8 and passes, while an offset of 10 leaves 7 and is rejected.
			if(FIELDCOUNT > parent_fields.length - self_offset) {
				throw new IllegalArgumentException("Offset out of range or array too small!");
			}
			
			this.parent_fields = parent_fields;
			this.self_offset = self_offset;
		}
		
		/**
		 * Gets the type of this component.
		 * @return The component type
		 */
		public ComponentType getComponentType() {
			return ComponentType.fromAscii(this.parent_fields[this.self_offset + FIELDOFFSET_TYPE]);
		}
		
		/**
		 * Gets the model of this component.
		 * @return The component model
		 */
		public String getModel() {
			return this.parent_fields[this.self_offset + FIELDOFFSET_MODEL];
		}
		
		/**
		 * Gets the product serial number of this component.
		 * @return The serial number of this component
		 */
		public String getProductSerialNumber() {
			return this.parent_fields[this.self_offset + FIELDOFFSET_SERIAL_NUMBER];
		}
		
		/**
		 * Gets the hardware version of this component.
		 * @return The hardware version of this component
		 */
		public String getHardwareVersion() {
			return this.parent_fields[this.self_offset + FIELDOFFSET_HARDWARE_VERSION];
		}
		
		/**
		 * Gets the software version of this component.
		 * @return The software version of this component
		 */
		public String getSoftwareVersion() {
			return this.parent_fields[this.self_offset + FIELDOFFSET_SOFTWARE_VERSION];
		}
		
		/**
		 * Gets the firmware version of this component. Note that this is exactly the same as
		 * the software version.
		 * @return Same as getSoftwareVersion
		 */
		public String getFirmwareVersion() {
			// Reads the same index 4 as getSoftwareVersion, so the two always return the same
			// string.
			return this.parent_fields[this.self_offset + FIELDOFFSET_SOFTWARE_VERSION];
		}
		
		/**
		 * Gets the boot version of this component.
		 * @return The component boot version
		 */
		public String getBootVersion() {
			return this.parent_fields[this.self_offset + FIELDOFFSET_BOOT_VERSION];
		}
		
		/**
		 * Gets the firmware compilation date of this component.
		 * @return The firmware compilation date of this component
		 */
		public String getFirmwareCompilationDate() {
			return this.parent_fields[this.self_offset + FIELDOFFSET_FIRMWARE_COMPILE_DATE];
		}
		
		/**
		 * Gets the firmware compilation time of this component.
		 * @return The firmware compilation time of this component
		 */
		public String getFirmwareCompilationTime() {
			return this.parent_fields[this.self_offset + FIELDOFFSET_FIRMWARE_COMPILE_TIME];
		}
		
		/**
		 * Serializes this component to a nicely-formatted string.
		 * @return A pretty-printed version of this component
		 */
		@Override
		public String toString() {
			// Model comes before Type. Lines are joined with \n with no trailing newline, and the
			// compile date and time are merged with a single space.
			return String.format("Model: %s\n"
					+ "Type: %s\n"
					+ "Serial: %s\n"
					+ "Hardware version: %s\n"
					+ "Software version: %s\n"
					+ "Boot version: %s\n"
					+ "Firmware compilation: %s",
					this.getModel(),
					this.getComponentType().toString(),
					this.getProductSerialNumber(),
					this.getHardwareVersion(),
					this.getSoftwareVersion(),
					this.getBootVersion(),
					this.getFirmwareCompilationDate() + " " + this.getFirmwareCompilationTime()
					);
		}
	}
}
