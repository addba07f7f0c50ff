/*
 * Counter for a custom event keyed by event id and label. equals and hashCode ignore count, so
 * list lookups merge beans that share the same pair.
 */
package unnamed;

public final class StatBean {
	public String eventId;
	public String label;
	public int count;

	/*
	 * eventid 和 label 作为唯一映射的key
	 */
	@Override
	public int hashCode() {
		int i = 0;
		// For eventId "a" (hash 97) and a null label: 31 * (31 + 97) + 0 = 3968.
		int j = 31 * (31 + (eventId != null ? eventId.hashCode() : 0));
		if (label != null)
			i = label.hashCode();
		return j + i;
	}

	@Override
	public boolean equals(Object obj) {
		boolean flag;
		if (this == obj) {
			flag = true;
		} else if (obj == null) {
			flag = false;
		}
		else if (getClass() != obj.getClass()) {
			flag = false;
		} else {
			StatBean custom = (StatBean) obj;

			if (eventId == null) {
				if (custom.eventId != null)
					return false;
			} else if (!eventId.equals(custom.eventId))
				return false;
			if (label == null) {
				if (custom.label != null)
					return false;
			} else if (!label.equals(custom.label))
				return false;
			return true;
		}
		return flag;
	}

	public StatBean() {
		eventId = null;
		label = null;
		count = 0;
	}
}
