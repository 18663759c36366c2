package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' cloud save: one store for the process, per key the data and its
 * version. A client that loads or updates a key another client wrote after its own last write
 * gets a conflict.
 */
public final class AppStateManager {

	public interface StateResult {
		StateConflictResult getConflictResult();
		StateLoadedResult getLoadedResult();
	}

	public interface StateLoadedResult {
		Status getStatus();
		byte[] getLocalData();
	}

	public interface StateConflictResult {
		int getStateKey();
		String getResolvedVersion();
		byte[] getLocalData();
		byte[] getServerData();
	}

	private static class Write {
		final byte[] data;
		final int version;

		Write(byte[] data, int version) {
			this.data = data;
			this.version = version;
		}
	}

	private static final Map<Integer, Write> stored = new HashMap<Integer, Write>();
	/**
	 * Each client's own last write of each key.
	 */
	private static final Map<GoogleApiClient, Map<Integer, Write>> written = new HashMap<GoogleApiClient, Map<Integer, Write>>();

	/**
	 * This stub takes any int as a key and data of any size, while Play services' cloud save
	 * offers only a few key slots, each with a limited data size.
	 */
	public static synchronized PendingResult<StateResult> updateImmediate(GoogleApiClient client, int stateKey, byte[] data) {
		if (overtaken(client, stateKey))
			return conflict(stateKey, data, stored.get(stateKey));
		return loaded(AppStateStatusCodes.STATUS_OK, write(client, stateKey, data).data);
	}

	public static synchronized PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
		final Write server = stored.get(stateKey);
		if (server == null)
			return loaded(AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND, null);
		if (overtaken(client, stateKey))
			return conflict(stateKey, own(client).get(stateKey).data, server);
		return loaded(AppStateStatusCodes.STATUS_OK, server.data);
	}

	/**
	 * Stores data where version is still the stored one; otherwise the key is in conflict again.
	 */
	public static synchronized PendingResult<StateResult> resolve(GoogleApiClient client, int stateKey, String resolvedVersion, byte[] data) {
		final Write server = stored.get(stateKey);
		if (server != null && !String.valueOf(server.version).equals(resolvedVersion))
			return conflict(stateKey, data, server);
		return loaded(AppStateStatusCodes.STATUS_OK, write(client, stateKey, data).data);
	}

	/**
	 * True where another client wrote the key after this client's own last write.
	 */
	private static boolean overtaken(GoogleApiClient client, int stateKey) {
		final Write own = own(client).get(stateKey);
		return own != null && own != stored.get(stateKey);
	}

	private static Map<Integer, Write> own(GoogleApiClient client) {
		if (!written.containsKey(client))
			written.put(client, new HashMap<Integer, Write>());
		return written.get(client);
	}

	private static Write write(GoogleApiClient client, int stateKey, byte[] data) {
		final Write last = stored.get(stateKey);
		final Write w = new Write(data, last == null ? 1 : last.version+1);
		stored.put(stateKey, w);
		own(client).put(stateKey, w);
		return w;
	}

	private static PendingResult<StateResult> loaded(final int statusCode, final byte[] data) {
		return new PendingResult<StateResult>(new StateResult() {
			public StateConflictResult getConflictResult() {
				return null;
			}

			public StateLoadedResult getLoadedResult() {
				return new StateLoadedResult() {
					public Status getStatus() {
						return new Status(statusCode);
					}

					public byte[] getLocalData() {
						return data;
					}
				};
			}
		});
	}

	private static PendingResult<StateResult> conflict(final int stateKey, final byte[] local, final Write server) {
		return new PendingResult<StateResult>(new StateResult() {
			public StateConflictResult getConflictResult() {
				return new StateConflictResult() {
					public int getStateKey() {
						return stateKey;
					}

					public String getResolvedVersion() {
						return String.valueOf(server.version);
					}

					public byte[] getLocalData() {
						return local;
					}

					public byte[] getServerData() {
						return server.data;
					}
				};
			}

			public StateLoadedResult getLoadedResult() {
				return null;
			}
		});
	}
}
