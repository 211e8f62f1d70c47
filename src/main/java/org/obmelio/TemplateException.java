package org.obmelio;

/**  TemplateException is used to return an error result from template processing.
*/

public final class TemplateException extends Exception {
	
	private TemplateRenderer renderer;
	
	TemplateException(TemplateRenderer rendererReference, String errorText) {
		super(errorText);
		renderer = rendererReference;
	}
}
