package org.obmelio;

/**  TemplateException is used to return an error result from template processing.
*/

public final class TemplateException extends Exception {
	
	private TemplateRenderer engine;
	
	private TemplateException(TemplateRenderer engineReference, String errorText) {
		super(errorText);
		engine = engineReference;
	}

	TemplateException(TemplateRenderer engineReference, String errorText, byte b) {
		this(engineReference, errorText);
	}
}
