/*
 * Timed custom event keyed by event id and label, holding start and end timestamps and a cached
 * duration. Equality ignores the times.
 */
package unnamed;

public final class StatEvent {
	public long startTime;
	long endTime;
	public String eventId;
	public String label;
	long duration;

	/**
	 * eventid 和 label 作为唯一映射的key
	 */
	@Override
	public final int hashCode() {
		// Same formula shape as StatBean, but with label and eventId swapped.
		return (31 + ((label == null) ? 0 : label.hashCode())) * 31
				+ ((eventId == null) ? 0 : eventId.hashCode());
	}

	@Override
	public final boolean equals(Object paramObject) {
		boolean ret = true;
		if (this != paramObject) {
			if (paramObject != null) {
				if (getClass() == paramObject.getClass()) {
					StatEvent timedevents = (StatEvent) paramObject;
					if (label == null) {
						if (timedevents.label != null) {
							return false;
						}
					} else if (!label.equals(timedevents.label)) {
						return false;
					}
					if (eventId == null) {
						if (timedevents.eventId != null) {
							ret = false;
						}
					} else if (!eventId.equals(timedevents.eventId)) {
						ret = false;
					}
				} else {
					ret = false;
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * 返回事件持续时间
	 */
	public final long getDuration() {
		// A positive cached duration is returned as it is. Otherwise the duration is recomputed as
		// endTime - startTime, and a negative result is reported as 0. For example, start 1000
		// with end -1 gives -1001, so the method returns 0 and the uploader leaves the event in
		// place.
		long l = 0;
		if (duration > l) {
			l = duration;
		} else {
			duration = endTime - startTime;
			if (duration >= l)
				l = duration;
		}
		return l;
	}

	public StatEvent() {
		// -1 marks a timestamp that has not been set yet.
		startTime = -1;
		endTime = -1;
		eventId = null;
		label = null;
		duration = 0;
	}
}
