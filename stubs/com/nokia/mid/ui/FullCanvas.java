/*
 * Full-screen only: the Nokia class also defines key-code constants such as KEY_SOFTKEY1, which
 * this stub lacks.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a MIDP Canvas that
 * puts itself in full-screen mode, nothing more.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
