package renlario.client.application;

public class EncoderConfig
{
	final AppSettings owner;
	
    public String streamName = "";
    public int encodingMode = 1;
    public int channels = 3;
    public int videoBitrate = 380000;
    public int fps = 15;
    public int width = 320;
    public int height = 240;
    public int keyframeInterval = 5;
    public int profile = 0;
    public final int level = 2;
    public final int reserved = 0;
    public int sampleRate = 44100;
    public int bitsPerSample = 16;
    public int audioTimescale = 48000;

    EncoderConfig(final AppSettings owner_,final String streamName_,int encodingMode,int channels,int videoBitrate,int fps,int width,int height,int keyframeInterval,int profile,int sampleRate,int bitsPerSample, int audioTimescale)
    {
    	this.owner = owner_;
        this.streamName = streamName_;
        this.encodingMode = encodingMode;
        this.channels = channels;
        this.videoBitrate = videoBitrate;
        this.fps = fps;
        this.width = width;
        this.height = height;
        this.keyframeInterval = keyframeInterval;
        this.profile = profile;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.audioTimescale = audioTimescale;
        
        // the app mode follows the channel setting
        if(channels == 2){owner.appMode = 28;}else{owner.appMode = 13;}
    }
   
    @Override
    public boolean equals(Object o)
    	{
       	 EncoderConfig model = (EncoderConfig)o;
        
	    	 return ((this.streamName.equals(model.streamName))&&
		    		 (this.encodingMode == model.encodingMode)&&
		    		 (this.channels==model.channels)&&
		    		 (this.videoBitrate==model.videoBitrate)&&
		    		 (this.fps==model.fps)&&
		    		 (this.width==model.width)&&
		    		 (this.height==model.height)&&
		    		 (this.keyframeInterval==model.keyframeInterval)&&
		    		 (this.profile==model.profile)&&
		    		 (this.level==model.level)&&
		    		 (this.reserved==model.reserved)&&
		    		 (this.sampleRate==model.sampleRate)&&
		    		 (this.bitsPerSample==model.bitsPerSample)&&
		    		 (this.audioTimescale==model.audioTimescale));
    	}    

    @Override
    public int hashCode()
    	{
    	 return java.util.Arrays.hashCode(new Object[] {streamName, encodingMode, channels, videoBitrate, fps, width, height,
    			 keyframeInterval, profile, level, reserved, sampleRate, bitsPerSample, audioTimescale});
    	}
}
