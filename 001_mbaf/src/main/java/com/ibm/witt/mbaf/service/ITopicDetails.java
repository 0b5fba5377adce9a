/*
 * Read-only view of a recorded topic message, except the time stamp and count, which have setters.
 */
package com.ibm.witt.mbaf.service;

public interface ITopicDetails
{
	long getTimeStamp();
	long getCount();
	String getTopic();
	byte[] getMessage();
	int getQualityOfService();
	int getRetain();
	String getDataType();
	String getDataDescription();
	String getId();
	void setTimeStamp(long timeStamp);
	void setCount(long count);	
}
