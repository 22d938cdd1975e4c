package com.pelnelio.uc.setup_editor.plugin;

import java.net.URL;

/**
 * The setup-editor plug-in. Its resources ship beside its classes.
 */
public class SetupEditorActivator {

	/**
	 * The resource at the plug-in relative path, e.g. "icon/uc_64x64.png", or null if it does not
	 * ship.
	 */
	public static URL resource(String path) {
		return SetupEditorActivator.class.getClassLoader().getResource(path);
	}
}
