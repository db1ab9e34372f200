/*
 * A serializable pair of a number and a name, with package-private fields.
 */
package org.Calmevan.LLPractice;

import java.io.Serializable;

class catagory implements Serializable {
	int number;
	String name;
}
