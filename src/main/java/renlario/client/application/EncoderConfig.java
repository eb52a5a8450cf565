/*
 * Groups one encoder setup: stream name, encoder count, video codec, bitrate, frame rate, frame
 * size and keyframe interval, plus audio codec, sample rate, channel setting and bitrate. The
 * constructor also sets the owning settings object's appMode, so building a config changes that
 * shared state. Two configs are equal when every field matches, and hashCode uses the same fields.
 */
package renlario.client.application;

public class EncoderConfig
{
	final AppSettings owner;
	
    public String streamName = "";
    public int encoderCount = 1;
    public int videoCodec = 3;
    public int videoBitrate = 380000;
    public int fps = 15;
    public int width = 320;
    public int height = 240;
    public int keyframeInterval = 5;
    public int audioCodec = 0;
    /**
     * level and reserved are final and always take these values, so they never make two configs
     * differ in equals or hashCode.
     */
    public final int level = 2;
    public final int reserved = 0;
    public int sampleRate = 44100;
    public int channelConfig = 16;
    public int audioBitrate = 48000;

    /**
     * Every argument is copied as given, with no range checks. Creating the config also writes
     * owner.appMode: a videoCodec of 2 gives 28, and any other value gives 13.
     */
    EncoderConfig(final AppSettings owner_,final String streamName_,int encoderCount,int videoCodec,int videoBitrate,int fps,int width,int height,int keyframeInterval,int audioCodec,int sampleRate,int channelConfig, int audioBitrate)
    {
    	this.owner = owner_;
        this.streamName = streamName_;
        this.encoderCount = encoderCount;
        this.videoCodec = videoCodec;
        this.videoBitrate = videoBitrate;
        this.fps = fps;
        this.width = width;
        this.height = height;
        this.keyframeInterval = keyframeInterval;
        this.audioCodec = audioCodec;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioBitrate = audioBitrate;
        
        // the app mode follows the video codec
        if(videoCodec == 2){owner.appMode = 28;}else{owner.appMode = 13;}
    }
   
    @Override
    public boolean equals(Object o)
    	{
       	 EncoderConfig model = (EncoderConfig)o;
        
	    	 return ((this.streamName.equals(model.streamName))&&
		    		 (this.encoderCount == model.encoderCount)&&
		    		 (this.videoCodec==model.videoCodec)&&
		    		 (this.videoBitrate==model.videoBitrate)&&
		    		 (this.fps==model.fps)&&
		    		 (this.width==model.width)&&
		    		 (this.height==model.height)&&
		    		 (this.keyframeInterval==model.keyframeInterval)&&
		    		 (this.audioCodec==model.audioCodec)&&
		    		 (this.level==model.level)&&
		    		 (this.reserved==model.reserved)&&
		    		 (this.sampleRate==model.sampleRate)&&
		    		 (this.channelConfig==model.channelConfig)&&
		    		 (this.audioBitrate==model.audioBitrate));
    	}    

    @Override
    public int hashCode()
    	{
    	 // Hashes the same fields that equals compares, in the same order, so equal configs get
    	 // equal hash codes; Arrays.hashCode boxes the ints first.
    	 return java.util.Arrays.hashCode(new Object[] {streamName, encoderCount, videoCodec, videoBitrate, fps, width, height,
    			 keyframeInterval, audioCodec, level, reserved, sampleRate, channelConfig, audioBitrate});
    	}
}
