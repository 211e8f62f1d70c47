package org.obmelio;

/**  TemplateException is used to return an error result from template processing.
*/

public final class TemplateException extends Exception {
	
	private TemplateRenderer engine;
	
	TemplateException(TemplateRenderer engineReference, String errorText) {
		super(errorText);
		engine = engineReference;
	}
}
