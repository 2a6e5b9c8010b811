package com.ralretix.itrace.communication.audio;

/**
 * 音频传输连接事件接口
 */
public interface HYAudioTransmitConnectionEvents {
	
	// 连接成功
	public void OnConnected(HYAudioTransmitConnection connection);
	
	// 断开连接
	public void OnDisconnected(HYAudioTransmitConnection connection);
    
	// 连接中断
	public void OnConnectionInterrupted(HYAudioTransmitConnection connection);
    
	// 连接超时或失败
	public void OnConnectionFailed(HYAudioTransmitConnection connection, String error);
}
