/*
 * Receives a TrackInfo result for one item, removes dialog 3, stops the refresh progress, fills
 * radio's track-info fields and shows dialog 2.
 */
package net.mivorio.dev260045.app804495;

final class Radio233842TrackInfoCallback implements TrackInfoCallback
{
	final Radio233842 radio;
	final AudioItem   item;
	
	Radio233842TrackInfoCallback(Radio233842 radio, AudioItem item)
	{
		this.radio = radio;
		this.item  = item;		
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
  		radio.removeDialog(3);
  		
  		radio.stopRefreshProgress();
  		
  		TrackInfo trackInfo = info;

  		radio.trackInfoTitle = item.title;
		
		// A null result still shows the dialog, with artist, album and year blank. The title and
		// description always come from the item, and the Shoutcast field is always cleared.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum  = trackInfo.album;				
			radio.trackInfoYear   = trackInfo.year;				
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";				
			radio.trackInfoYear   = "";				
		}
			      
		radio.trackInfoShoutcast    = "";			
		radio.trackInfoDescription  = item.description;
  		
		radio.updateTrackInfoViews();
			
		radio.showingTrackInfo = true;
  		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
