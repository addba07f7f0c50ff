/*
 * Callbacks that StatModel listeners receive. UploadScheduler schedules an upload on each one.
 */
package unnamed;

public interface StatListener {
	void onSessionStart();

	void onSessionEnd();

	void onEventRecorded();

	void onFlush();
}
