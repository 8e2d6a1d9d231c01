/*
 * Reports the outcome of a settings update, either as one overall error or as a list of
 * per-setting rejections, and serialises it to an ordered map with an "ok" flag first.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SettingsUpdateResult {

	public static class Rejection {
		private final String setting;
		private final String device_id;
		private final String error;

		public Rejection(String setting, String deviceId, String error) {
			this.setting = setting;
			// Null device ids and errors become empty strings, so toMap never writes null for
			// them; the setting name may still be null.
			this.device_id = deviceId == null ? "" : deviceId;
			this.error = error == null ? "" : error;
		}

		public String getSetting() {
			return this.setting;
		}

		public String getDeviceId() {
			return this.device_id;
		}

		public String getError() {
			return this.error;
		}

		public Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("setting", this.setting);
			map.put("device_id", this.device_id);
			map.put("error", this.error);
			return map;
		}
	}

	private final List<Rejection> rejected = new ArrayList<>();
	/**
	 * Null for a successful or partially rejected update; it is set only through failed.
	 */
	private final String error;

	public SettingsUpdateResult() {
		this.error = null;
	}

	private SettingsUpdateResult(String error) {
		this.error = Objects.requireNonNull(error);
	}

	public static SettingsUpdateResult failed(String error) {
		// Null or empty errors become "Unknown error", so failed("") serialises as {ok=false,
		// error=Unknown error}.
		return new SettingsUpdateResult(error == null || error.isEmpty() ? "Unknown error" : error);
	}

	public void addRejection(String setting, String deviceId, String reason) {
		this.rejected.add(new Rejection(setting, deviceId, reason));
	}

	public boolean isOk() {
		// Any rejection makes the result not ok, even when there is no overall error.
		return this.error == null && this.rejected.isEmpty();
	}

	public String getError() {
		return this.error;
	}

	public List<Rejection> getRejected() {
		return Collections.unmodifiableList(this.rejected);
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("ok", this.isOk());
		// An error takes precedence: when it is set, rejections are not serialised, although isOk
		// still returns false.
		if (this.error != null) {
			map.put("error", this.error);
		} else if (!this.rejected.isEmpty()) {
			List<Map<String, Object>> r = new ArrayList<>();
			for (Rejection rej : this.rejected) {
				r.add(rej.toMap());
			}
			map.put("rejected", r);
		}
		return map;
	}
}
