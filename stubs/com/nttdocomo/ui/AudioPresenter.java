// Stand-in for the phone's runtime (DoJa): the sound player; this machine plays nothing and reports the sound instead.
package com.nttdocomo.ui;

public class AudioPresenter {
	private MediaSound sound;

	public static AudioPresenter getAudioPresenter() {
		return new AudioPresenter();
	}

	public void setSound(MediaSound sound) {
		this.sound = sound;
	}

	public void play() {
		MediaManager.WavSound s = (MediaManager.WavSound) sound;
		System.out.println("play sound: " + s.url + " (" + s.frames + " frames)");
	}

	public void stop() {
	}
}
