/*
 * Stand-in for JACOB's com.jacob.activeX.ActiveXComponent on machines without Windows and COM: it
 * starts the Word or Excel of the Dispatch stand-in. Only what PDFTransformer calls is here.
 */
package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class ActiveXComponent extends Dispatch {

	public ActiveXComponent(String programId) {
		super(programId, null);
		if (!programId.equals("Word.Application") && !programId.equals("Excel.Application")) {
			throw new RuntimeException("Can't create " + programId);
		}
	}

	public void setProperty(String propertyName, boolean propertyValue) {
		call(this, propertyName, propertyValue);
	}

	public Variant getProperty(String propertyName) {
		return call(this, propertyName);
	}

	public Variant invoke(String callAction, int parameter) {
		return call(this, callAction, parameter);
	}

	public Variant invoke(String callAction) {
		return call(this, callAction);
	}

}
