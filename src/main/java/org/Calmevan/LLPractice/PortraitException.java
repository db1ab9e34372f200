/*
 * Unchecked exception whose message portrait actions show in a toast.
 */
package org.Calmevan.LLPractice;

class PortraitException extends RuntimeException{
	private static final long serialVersionUID = 1609109823819557869L;

	public PortraitException(String string) {
		super(string);
	}

}
