package com.belrito.xmpp.android.database;

/**
 * One stored chat message row. Setters do not check ints against the constants below; any value is
 * kept as given.
 */
public class DBMessage {
	
	private String msgId;
	
	private String userId;
	
	private String message;
	
	private boolean received;
	
	private long archivedTime;
	
	/**
	 * The int default of 0 equals UNDELIVERED_STATUS, so a new message counts as undelivered until
	 * set.
	 */
	private int deliveryStatus;
	
	private boolean system;
	
	/**
	 * New messages are not system messages by type, and start as the first balloon of a group.
	 */
	private int systemType = SYSTEM_TYPE_NONE;
	
	private int balloonState = START_BALLOON_POSITION;
	
	private boolean showTimeSeparator;
	
	public static final int SYSTEM_TYPE_NONE = 0;
	
	public static final int SYSTEM_TYPE_JOINED = 1;
	
	public static final int SYSTEM_TYPE_LEFT = 2;
	
	public static final int SYSTEM_TYPE_IN_CHAT = 3;
	
	public static final int SYSTEM_TYPE_SHARE_STARTED = 4;
	
	public static final int SYSTEM_TYPE_SHARE_ENDED = 5;
	
	public static final int SYSTEM_TYPE_SHARE_ERROR = 6;
	
	public static final int SYSTEM_TYPE_SHARE_NOT_SUPPORTED = 7;
	
	public static final int START_BALLOON_POSITION = 1;
	
	public static final int MIDDLE_BALLOON_POSITION = 2;
	
	public static final int END_BALLOON_POSITION = 3;
	
	
	public static final int UNDELIVERED_STATUS = 0;
	
	public static final int DELIVERED_STATUS = 1;
	
	public static final int READ_STATUS = 2;

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param received the received to set
	 */
	public void setReceived(boolean received) {
		this.received = received;
	}

	/**
	 * @return the received
	 */
	public boolean isReceived() {
		return received;
	}

	/**
	 * @param archivedTime the archivedTime to set
	 */
	public void setArchivedTime(long archivedTime) {
		this.archivedTime = archivedTime;
	}

	/**
	 * @return the archivedTime
	 */
	public long getArchivedTime() {
		return archivedTime;
	}

	/**
	 * @param deliveryStatus the deliveryStatus to set
	 */
	public void setDeliveryStatus(int deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}

	/**
	 * @return the deliveryStatus
	 */
	public int getDeliveryStatus() {
		return deliveryStatus;
	}

	/**
	 * @return the system
	 */
	public boolean isSystem() {
		return system;
	}

	/**
	 * @param system the system to set
	 */
	public void setSystem(boolean system) {
		this.system = system;
	}

	/**
	 * @return the msgId
	 */
	public String getMsgId() {
		return msgId;
	}

	/**
	 * @param msgId the msgId to set
	 */
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	/**
	 * @return the systemType
	 */
	public int getSystemType() {
		return systemType;
	}

	/**
	 * @param systemType the systemType to set
	 */
	public void setSystemType(int systemType) {
		this.systemType = systemType;
	}

	/**
	 * @param balloonState the balloonState to set
	 */
	public void setBalloonState(int balloonState) {
		this.balloonState = balloonState;
	}

	/**
	 * @return the balloonState
	 */
	public int getBalloonState() {
		return balloonState;
	}

	public boolean toShowTimeSeparator() {
		return showTimeSeparator;
	}

	/**
	 * The parameter is named showDate but sets the time separator flag read by
	 * toShowTimeSeparator.
	 */
	public void setShowTimeSeparator(boolean showDate) {
		this.showTimeSeparator = showDate;
	}

}
