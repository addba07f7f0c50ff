/*
 * Lifecycle states of a StatAsyncTask. execute starts a task only from PENDING.
 */
package unnamed;

public enum TaskStatus {
	/*
	 * 状态的枚举类型
	 */
	PENDING, RUNNING, FINISHED;
}
