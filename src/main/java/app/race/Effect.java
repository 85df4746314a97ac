/*
 * Per-car rendering hook: paint draws each frame, isFinished draws and reports completion,
 * save/load persist state inside Car's stream.
 */
package app.race;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public interface Effect {
	void paint(Graphics g, Mission engine, Car sprite);
	boolean isFinished(Graphics g, Mission engine, Car sprite);
	void save(DataOutputStream dos) throws IOException;
	void load(DataInputStream dis) throws IOException;
}
