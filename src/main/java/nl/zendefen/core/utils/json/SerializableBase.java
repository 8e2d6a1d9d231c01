/*
 * Gives subclasses JSON loading and saving through one shared Gson whose AnnotationExcluder is
 * registered for both directions, so loaded_file_path stays out of the JSON. The static load
 * overloads funnel into either load(Reader) or load(JsonElement): streams, byte arrays and strings
 * become readers, and maps are first turned into a JsonElement tree. The instance save overloads
 * funnel into save(Writer), which wraps the writer in a JsonWriter with the requested indent and
 * null handling. Loading from a path and saving to a path both record that path, and save(String,
 * boolean) writes back to it, so it works only after one of them (or setLoadedFilePath).
 */
package nl.zendefen.core.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;

import nl.zendefen.core.Logger;

import org.json.JSONObject;

/**
 * Base class for objects that can be loaded/parsed and saved with Google's GSON library from/to JSON.
 * Construction can be done programmatically, by default values or on json parsing.
 * <p>
 * Deserialization can be done from/to any GSON JsonElement or a .json file.
 * When loaded from a .json file, the path is stored in {@link SerializableBase#loaded_file_path} and
 * can be retrieved using {@link SerializableBase#getLoadedFilePath()}.
 */
public class SerializableBase {
	private static final String logtag = "SerializableBase";

	private static final AnnotationExcluder excluder = new AnnotationExcluder(); // Convenient excluder to reuse with single instance
	/**
	 * Static fields initialize in textual order, so excluder is already set when
	 * createGsonInstance runs; declared below it, it would still be null when passed to the
	 * builder.
	 */
	private static final Gson defaultGson = createGsonInstance();
	/**
	 * TypeToken captures Map<String, Object> as a generic Type, which toMap needs because a plain
	 * Class cannot carry type arguments.
	 */
	private static final Type type_map = new TypeToken<Map<String, Object>>() {}.getType();

	/**
	 * Path from which this configuration has been initially loaded.
	 * Marked as @Exclude to exclude from json serialization/deserialization.
	 */
	@Exclude
	private String loaded_file_path;

	/**
	 * Public so that subclasses can start from the same exclusion setup, for example when
	 * overriding getGson with extra adapters.
	 */
	public static GsonBuilder createDefaultGsonBuilder() {
		return new GsonBuilder()
			.addDeserializationExclusionStrategy(excluder)
			.addSerializationExclusionStrategy(excluder);
	}

	private static Gson createGsonInstance() {
		return createDefaultGsonBuilder().create();
	}

	//================================================================================
	// Deserialization
	//================================================================================

	/**
	 * Load config from a Gson Reader.
	 */
	public static <T extends SerializableBase> T load(Reader reader, Class<T> type) {
		if (reader == null)
			throw new IllegalArgumentException("Cannot read configuration from null reader!");
		if (type == null)
			throw new IllegalArgumentException("Cannot read configuration of null class type!");
		// Loading is static and so always uses defaultGson; a subclass's getGson override affects
		// only saving and conversion.
		return defaultGson.fromJson(reader, type);
	}

	/**
	 * Load config from an InputStream.
	 */
	public static <T extends SerializableBase> T load(InputStream input_stream, Class<T> type) {
		if (input_stream == null) {
			throw new IllegalArgumentException("Cannot load configuration from null input stream!");
		}
		// The InputStreamReader is not closed here, so closing the stream stays with the caller.
		return load(new InputStreamReader(input_stream), type);
	}

	public static <T extends SerializableBase> T parseJson(byte[] bytes, Class<T> type) throws IOException {
		if (bytes == null) {
			throw new IllegalArgumentException("Cannot load json config from null byte array!");
		}
		T result;
		// try-with-resources closes the byte stream, which is why this overload declares
		// IOException, though closing a ByteArrayInputStream has no effect.
		try (ByteArrayInputStream buffer = new ByteArrayInputStream(bytes)) {
			result = load(buffer, type);
		}
		return result;
	}

	public static <T extends SerializableBase> T parseJson(String text, Charset charset, Class<T> type) throws IOException {
		if (text == null) {
			throw new IllegalArgumentException("Cannot load json config from null string!");
		}
		return load(new InputStreamReader(new ByteArrayInputStream(text.getBytes(charset)), charset), type);
	}

	public static <T extends SerializableBase> T load(JsonElement json, Class<T> type) {
		if (json == null) {
			throw new IllegalArgumentException("Cannot load configuration from null json element!");
		}
		if (type == null) {
			throw new IllegalArgumentException("Cannot load configuration of null class type!");
		}
		return defaultGson.fromJson(json, type);
	}

	public static <T extends SerializableBase> T load(Map<String, Object> data_map, Class<T> type) {
		if (data_map == null)
			throw new IllegalArgumentException("Cannot load configuration from null data map!");

		if (type == null)
			throw new IllegalArgumentException("Cannot load configuration of null class type!");

		// Save as JSON tree and load configuration from POJO that was converted to a tree
		JsonElement json = defaultGson.toJsonTree(data_map);
		// The map goes through Gson twice, so values are typed by the target fields; for example,
		// a Double 80.0 fills an int field as 80.
		return load(json, type);
	}

	/**
	 * Load configuration from a specified File.
	 * <p>
	 * Sets {@link SerializableBase#loaded_file_path} to {@code file_path}.
	 *
	 * @param file_path path to the configuration file.
	 * @return Instance of type T with the values from the specified file.
	 * @throws IOException when an I/O error occurs.
	 */
	public static <T extends SerializableBase> T load(String file_path, Class<T> type) throws IOException {
		if (file_path == null || file_path.isEmpty())
			throw new IllegalArgumentException("Cannot load configuration from null or empty path!");

		// FileReader throws FileNotFoundException for a missing path, and the reader is closed
		// once parsing ends, whether or not it succeeded.
		try (FileReader reader = new FileReader(file_path)) {
			// The path is recorded only after parsing succeeds; Gson returns null for an empty
			// file, which is reported as an IOException.
			T config = load(reader, type);
			if (config == null)
				throw new IOException("Configuration file is empty: " + file_path);
			((SerializableBase) config).loaded_file_path = file_path;
			return config;
		}
	}

	/**
	 * Load configuration from specified paths. Checks if the file exists before loading from that path.
	 <p>
	 * Sets {@link SerializableBase#loaded_file_path} to {@code file_path}.
	 *
	 * @param candidate_paths Paths to search the configuration file for.
	 * @return Instance of type T with the values from the specified file.
	 * @throws IOException when an I/O error occurs.
	 */
	public static <T extends SerializableBase> T load(String[] candidate_paths, Class<T> type) throws IOException {
		if (candidate_paths == null || candidate_paths.length == 0)
			throw new IllegalArgumentException("Cannot load configuration from null or empty paths array");

		// Paths are tried in array order and the first existing one wins; if that file fails to
		// parse, the exception propagates and later paths are never tried.
		for (String path : candidate_paths) {
			if (path == null) {
				Logger.warning(logtag, "Got null path in list of possible config paths!");
				continue;
			}

			// exists() is also true for a directory, in which case FileReader fails with
			// FileNotFoundException.
			if (new File(path).exists())
				return load(path, type);
		}

		// Reached when every entry is null or names no existing file.
		throw new FileNotFoundException("None of the configuration files could be loaded!");
	}

	//================================================================================
	// Serialization
	//================================================================================

	protected Gson getGson() {
		// All serialization goes through this hook, so a subclass override changes how the object
		// is saved and converted.
		return defaultGson;
	}

	/**
	 * Save config to a Gson Writer.
	 *
	 * @param writer 		The writer to save the configuration to.
	 * @param indent 		The indent string that serves as a single level of indentation.
	 * @param serializeNulls	Value that serializes 'null' instances as 'null'.
	 */
	public void save(Writer writer, String indent, boolean serializeNulls) throws IOException {
		if (writer == null) {
			throw new IllegalArgumentException("Cannot save configuration to null Writer!");
		}
		Gson gson = getGson();
		// newJsonWriter first applies the Gson's own settings, and the indent and null setting
		// below override them for this write; closing the JsonWriter also closes the caller's
		// writer.
		try (JsonWriter json_writer = gson.newJsonWriter(writer)) {
			// An empty indent writes compact single-line JSON, while "  " puts each member on its
			// own line, indented two spaces per level.
			json_writer.setIndent(indent);
			// With serializeNulls true a null field is written as "x": null; with false it is omitted.
			json_writer.setSerializeNulls(serializeNulls);
			// getClass() is used rather than the declared type, so the subclass's own fields are
			// written.
			gson.toJson(this, getClass(), json_writer);
		}
	}

	/**
	 * Saves this config to a specified OutputStream.
	 *
	 * @param output_stream The stream to save the configuration to.
	 * @param indent The indent string that serves as a single level of indentation.
	 */
	public void save(OutputStream output_stream, String indent, boolean serializeNulls) throws IOException {
		if (output_stream == null) {
			throw new IllegalArgumentException("Cannot save configuration to null OutputStream!");
		}
		// Closing this writer flushes its buffered characters and also closes output_stream, so
		// the caller's stream cannot be reused afterwards.
		try (OutputStreamWriter writer = new OutputStreamWriter(output_stream)) {
			save(writer, indent, serializeNulls);
		}
	}

	/**
	 * Saves this config to a specified File.
	 * <p>
	 * Sets {@link SerializableBase#loaded_file_path} to {@code file_path}.
	 *
	 * @param path path to the configuration file.
	 * @param append whether to append to the file (if it exists) or overwrite it.
	 * @param indent The indent string that serves as a single level of indentation.
	 * @throws IOException when an I/O error occurs.
	 */
	public void save(String path, boolean append, String indent, boolean serializeNulls) throws IOException {
		if (path == null || path.isEmpty()) {
			throw new IllegalArgumentException("Cannot save configuration to null or empty path!");
		}
		Logger.info(logtag, "Attempting to save configuration file: " + path);
		File parent = new File(path).getParentFile();
		// A bare file name has no parent directory to create
		if (parent != null && !parent.exists()) {
			Logger.debug(logtag, "Creating parent directory: " + parent.getPath());
			if (!parent.mkdirs()) {
				throw new IOException("Creation of parent directory failed!");
			}
		}
		// With append true a second JSON document is written after the existing content; nothing
		// is merged.
		try (FileWriter writer = new FileWriter(path, append)) {
			save(writer, indent, serializeNulls);
			// The path is recorded only once save(writer) returns without throwing, so a failed
			// write keeps the previous path.
			this.loaded_file_path = path;
		}
	}

	/**
	 * Saves this config to the specified {@code path} parameter.
	 * This method does <strong>not</strong> overwrite {@link #loaded_file_path}.
	 *
	 * @param path path to write the configuration to.
	 * @param indent The indent string that serves as a single level of indentation.
	 * @throws IOException when an I/O error occurs.
	 */
	public void saveSnapshot(String path, String indent, boolean serializeNulls) throws IOException {
		// Restoring in finally keeps the original path whether the save succeeds or throws; append
		// is always false, so the snapshot file is overwritten.
		String previous_path = this.loaded_file_path;
		try {
			save(path, false, indent, serializeNulls);
		} finally {
			this.loaded_file_path = previous_path;
		}
	}

	public byte[] toJsonBytes(String indent, boolean serializeNulls) throws IOException {
		try (ByteArrayOutputStream output_stream = new ByteArrayOutputStream()) {
			// The bytes are read only after this writer is closed, which flushes the
			// OutputStreamWriter's buffer; a closed ByteArrayOutputStream stays readable.
			try (Writer writer = new OutputStreamWriter(output_stream)) {
				save(writer, indent, serializeNulls);
			} catch (IOException e) {
				throw e;
			}
			return output_stream.toByteArray();
		}
	}

	/**
	 * Converts this configuration instance to a JSON String.
	 *
	 * @param indent The indent string that serves as a single level of indentation.
	 * @return The instance in JSON String form.
	 * @throws IOException when an I/O error occurs.
	 */
	public String toJsonString(String indent, boolean serializeNulls) throws IOException {
		ByteArrayOutputStream output_stream = null;
		Writer writer = null;
		try {
			output_stream = new ByteArrayOutputStream();
			writer = new OutputStreamWriter(output_stream);
			save(writer, indent, serializeNulls);
			// save has already closed the writer through its JsonWriter, flushing every character,
			// so the buffer is complete before toString decodes it.
			return output_stream.toString();
		} finally {
			// Closing an already closed writer has no effect, and any IOException here is
			// swallowed so it cannot replace the returned string or an earlier exception.
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
					// Ignored
				}
		}
	}

	/**
	 * Serializes this instance to a JsonObject.
	 *
	 * @return The instance as a JsonObject.
	 */
	public JsonObject toJsonObject() {
		return (JsonObject) getGson().toJsonTree(this);
	}

	/**
	 * Converts this configuration instance to a Map.
	 *
	 * @return Map containing values of this instance.
	 */
	public Map<String, Object> toMap() {
		// Round-trips through the JSON tree, so nested objects become Maps and, under Gson's
		// default Object handling, numbers become Double; a field int port = 80 appears as 80.0.
		return getGson().fromJson(toJsonObject(), type_map);
	}

	public JSONObject toLegacyJsonObject() {
		// org.json wraps the map's nested Maps and Lists in its own JSONObject and JSONArray
		// types.
		return new JSONObject(toMap());
	}

	public void save(String indent, boolean serializeNulls) throws UnsupportedOperationException, IOException {
		String file_path = loaded_file_path;
		// Throws rather than guessing a destination when no path was recorded; otherwise it
		// overwrites that file and records the same path again.
		if (file_path == null || file_path.isEmpty())
			throw new UnsupportedOperationException("This configuration was not loaded from a configuration file so it cannot be saved without explicitly specifying a destination path!");

		save(loaded_file_path, false, indent, serializeNulls);
	}

	public String getLoadedFilePath() {
		return loaded_file_path;
	}

	public void setLoadedFilePath(String path) {
		// Lets a caller set the destination for save(String, boolean) without loading a file; null
		// or empty makes isLoadedFromFile return false.
		loaded_file_path = path;
	}

	public boolean isLoadedFromFile() {
		return (loaded_file_path != null && !loaded_file_path.isEmpty());
	}
}
