/*
 * Declares the steps a video backend implements: init, login to a server, start playback of a
 * channel by index, stop, and destroy.
 */
package com.altelix.aikanbaobei.manager;

import android.view.SurfaceView;

public abstract  class VideoManager {
	
	public VideoManager(SurfaceView surfaceView){
		
	}
	
	public abstract void init();
	
	public abstract void destroy();
	
	public abstract void login(String ipAddress, int port, String username, String password);
	
	public abstract void startPlay(String idx);
	
	public abstract void stopPlay();

}
