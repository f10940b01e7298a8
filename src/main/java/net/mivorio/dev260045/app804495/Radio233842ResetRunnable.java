/*
 * Runnable that removes dialog 3, stops the refresh progress and shows dialog 2 using only the
 * item's title and description.
 */
package net.mivorio.dev260045.app804495;

final class Radio233842ResetRunnable implements Runnable
{
	final Radio233842 radio;
	final AudioItem   item;
	
	Radio233842ResetRunnable(Radio233842 radio, AudioItem item)
	{
		this.radio = radio;
		this.item  = item;		
	}
	
	
	@Override
	public final void run()
	{
  		radio.removeDialog(3);
  		
  		radio.stopRefreshProgress();
  		
 		radio.prepareTrackInfoDialog();

 		// Artist, album, year and Shoutcast fields are blanked, then updateTrackInfoViews pushes
 		// all six fields to the views before the dialog is shown.
 		radio.trackInfoTitle 		= item.title;
		radio.trackInfoArtist 		= "";
		radio.trackInfoAlbum 		= "";				
		radio.trackInfoYear 		= "";				
		radio.trackInfoShoutcast    = "";	
		radio.trackInfoDescription  = item.description;
    		
		radio.updateTrackInfoViews();
			
		radio.showingTrackInfo = true;
   		radio.showDialog(2);
	}
}
