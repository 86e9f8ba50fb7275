/*
 * Plain holder of a role number and a hashed id, with no behavior.
 */
package com.yx.schoolcut.jpush;

public class Message
{
	int role;

	//ID
	String hashed_id;

}
