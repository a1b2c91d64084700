/*
 * Declares an entry point whose main method does nothing.
 */
package utils.test;

public class Test1 {

	public static void main(String[] args) {
	}
}
