// Stand-in for Google Drive's DriveEvent and its listener.
package com.google.android.gms.drive.events;

public interface DriveEvent {
	interface Listener<E extends DriveEvent> {
		void onEvent(E event);
	}
}
