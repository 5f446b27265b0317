package com.pridevia.synch;

import java.util.Hashtable;
import java.util.Map;

/**
 * MailSlot. Implements a synchronous messaging.
 */
public class MailSlot {

	private SimpleQue que;

	private Map box = createBox();

	private int count;

	public MailSlot() {
		this(new SimpleQue());
	}

	public MailSlot(SimpleQue que) {
		setQue(que);
	}

	protected Map createBox() {
		return new Hashtable(31, 0.29f);
	}

	/**
	 * Сигнализирует о том что в ящике появилось
	 * рабочее отправление
	 *
	 * @param obj работа под запрос
	 */
	public void post(Object obj) {
		que.push(obj);
	}

	/**
	 * Выборка отправления из ящика
	 *
	 * @return отправление, ждущие обработки
	 * @throws InterruptedException если прервало
	 */
	public Object receive() throws InterruptedException {
		return que.getItem();
	}

	public boolean isInboxEmpty() {
		return que.isEmpty();
	}

	public boolean isOutboxEmpty() {
		return box.isEmpty();
	}

	public void setQue(SimpleQue que) {
		this.que = que;
	}

	public Object waitFor(Object task) throws InterruptedException {
		return waitFor(task, 0L);
	}

	public Object waitFor(Object task, long millis) throws InterruptedException {

		Object reply = null;

		// Posting under the task's lock keeps reply, which takes the same lock, from notifying
		// before wait starts.
		synchronized (task) {

			post(task);
			// Zero waits without limit; on timeout nothing is in the box and null is returned.
			task.wait(millis); // ждем...
			reply = box.remove(task); // взяли из ящика и снесли
		}

		return reply;
	}

	public void reply(Object task, Object result) {

		synchronized (task) {

			// выкладываем результат...

			synchronized (box) {

				// ждем, пока предыдущий результат для этой задачи не заберут
				for(int i = 0; box.containsKey(task) && i < 50; i++) {
					try {
						box.wait(10);
					} catch (InterruptedException ie) {
					}
				}
				// After at most 50 waits of 10 ms, this overwrites an unclaimed result; Hashtable
				// rejects a null result.
				box.put(task, result);
			}

			// ... сигнал о готовности
			task.notifyAll();
		}
	}
}
