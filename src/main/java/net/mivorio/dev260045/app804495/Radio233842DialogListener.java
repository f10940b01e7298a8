/*
 * Callback for a ShoutcastInfoTask lookup on one item: found track info goes to radio for display,
 * and failures with result -3 or -1 keep the returned HTML in radio.lastBadHtml.
 */
package net.mivorio.dev260045.app804495;

final class Radio233842DialogListener implements ShoutcastInfoTask.DialogListener
{
	final Radio233842   radio;
	final AudioItem		item;
	
	Radio233842DialogListener(Radio233842 radio, AudioItem item)
	{
		this.radio = radio;
		this.item  = item; 
	}
	
	@Override
	public final void onError(String html, int result)
	{
		switch (result)
		{
			case -3 :
			case -1	: {	radio.lastBadHtml = html; break; }
		}				
	}
	
	@Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
	{
    	radio.showTrackInfo(item, trackInfo);  		   		
	}		
}
