/*
 * Shows track info built from the AudioItem alone. It clears the pending callback and handler,
 * fills the title and description from the item, blanks the artist, album, year and Shoutcast
 * fields, rebuilds the data and shows dialog 2.
 */
package net.mivorio.dev260045.app804495;

		final class TrackInfoFallbackRunnable implements Runnable
		{
			final Radio233900 radio;
			final AudioItem item;
			TrackInfoFallbackRunnable(Radio233900 radio, AudioItem item)
			{
				super();
				this.radio = radio;
				this.item = item;
			}

			@Override
			public final void run()
			{
				radio.removeDialog(3);
				radio.removePendingCallback();
	            radio.removePendingHandler();
				radio.trackInfoTitle = item.title;
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				radio.createTrackInfoData();
				radio.showingTrackInfo = true;
	    		radio.showDialog(2);
			}
		}
