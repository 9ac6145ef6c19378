/*
 * Drives the desktop's on-screen pad against the main menu. A tap on button kind 1 enables kind
 * 16, and a slow drag moves the pad by the drag distance. A held press of kind 8 shows in the
 * menu's key mask until release, and kinds 16 and 32 move and press the menu selection.
 */
package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.SceneCanvas;

public class VirtualTPadTest {

	private static int centerX(VirtualTPad pad, int kind) {
		TPadButton button = pad.findButton(kind);
		// Screen centre of a button: the pad origin plus the button's offset plus half its size,
		// so it follows the pad after a move.
		return pad.originX + button.x + button.width / 2;
	}

	private static int centerY(VirtualTPad pad, int kind) {
		TPadButton button = pad.findButton(kind);
		return pad.originY + button.y + button.height / 2;
	}

	@Test
	public void padButtonsMoveTheMenuSelectionAndPressIt() throws Exception {
		SceneCanvas menu = TestHost.start(null);
		Desktop desktop = Application.desktop;
		VirtualTPad pad = desktop.getVirtualTPad();
		assertFalse(pad.findButton(16).enabled);
		TestHost.tap(centerX(pad, 1), centerY(pad, 1));
		assertTrue(pad.findButton(16).enabled);

		// a slow drag moves the pad and leaves it open
		int x = centerX(pad, 1), y = centerY(pad, 1), top = pad.originY;
		desktop.pointerPressed(x, y);
		// Ten drags of 4 pixels add up to the 40 that the pad's new top is checked against.
		for (int i = 1; i <= 10; i++) {
			desktop.pointerDragged(x, y - 4 * i);
		}
		desktop.pointerReleased(x, y - 40);
		TestHost.settle();
		assertEquals(top - 40, pad.originY);
		assertTrue(pad.findButton(16).enabled);

		// a held key is let go by activate
		desktop.pointerPressed(centerX(pad, 8), centerY(pad, 8));
		TestHost.settle();
		// Holding button kind 8 sets bit 1 of the menu's key mask.
		assertEquals(1, menu.keyMask);
		desktop.release();
		TestHost.settle();
		assertEquals(0, menu.keyMask);

		TestHost.tap(centerX(pad, 16), centerY(pad, 16));
		assertEquals(0, menu.getSprite("btnStartGame").state);
		assertEquals(1, menu.getSprite("btnGameOption").state);
		TestHost.tap(centerX(pad, 32), centerY(pad, 32));
		assertEquals("Setting.txt", TestHost.canvas().getTemplateName());

		// a press slid onto a button earlier in the pad lets its own key go
		desktop.pointerPressed(centerX(pad, 16), centerY(pad, 16));
		desktop.pointerDragged(centerX(pad, 8), centerY(pad, 8));
		desktop.pointerReleased(centerX(pad, 8), centerY(pad, 8));
		TestHost.settle();
		// Reads the current canvas, since the tap on kind 32 replaced the menu with the settings
		// page.
		assertEquals(0, TestHost.canvas().keyMask);
	}
}
