package de.pelnovia.leonard;

/**
 * Gibt die Fortschrittszeilen von Main
 * auf der Konsole aus
 */
public class Logger {
	public void Log(String msg) {
		System.out.println(msg);
	}
}
