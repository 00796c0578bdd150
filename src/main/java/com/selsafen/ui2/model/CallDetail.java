/*
 * Plain record of one call's destination, duration, amount and name; toString prints all but the
 * name, each on its own line.
 */
package com.selsafen.ui2.model;

/**
 * to store the different information about call 
 * 
 *
 */
public final class CallDetail {

	public String amount;
	public String destinationNumber;
	public String durationSeconds;
	public String name;
	
	@Override
	public final String toString() {
		return " Destination No : " + destinationNumber + " \n Seconds : " + durationSeconds + " \n Amount : "
				+ amount + "\n";
	}
}
