/*
 * Reports whether a drag carries exactly one file equal to the given source file; any null input
 * gives false.
 */
package com.zenrodor.java.ui.session.browser.dragdrop;

import java.io.File;

import javafx.scene.input.Dragboard;

public class DragDropHelper {

	public static boolean isInternal(Dragboard dragboard, File sourceFile) {
		return dragboard != null && dragboard.getFiles() != null
				&& sourceFile != null && dragboard.getFiles().size() == 1 && dragboard.getFiles().get(0).equals(sourceFile);
	}
}
