/*
 * Stand-in for JACOB's com.jacob.com.Variant on machines without Windows and COM: it holds one value
 * for the Dispatch stand-in. Only what PDFTransformer calls is here.
 */
package com.jacob.com;

public class Variant {

	final Object value;

	public Variant(boolean in) {
		value = in;
	}

	public Variant(int in) {
		value = in;
	}

	Variant(Object in) {
		value = in;
	}

	public Dispatch toDispatch() {
		return (Dispatch) value;
	}

}
