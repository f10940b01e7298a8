/*
 * Handles a finished track-info lookup. It removes dialog 3 and the pending callback, fills the
 * Radio233900 track fields from the AudioItem and any returned TrackInfo, rebuilds the data,
 * removes the pending handler and shows dialog 2.
 */
package net.mivorio.dev260045.app804495;

		final class TrackInfoReadyCallback implements TrackInfoCallback
		{
			final Radio233900 radio;
			final AudioItem item;
			TrackInfoReadyCallback(Radio233900 radio, AudioItem item)
			{
				super();
				this.radio = radio;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(TrackInfo trackInfo)
			{
				radio.removeDialog(3);
				radio.removePendingCallback();
				radio.trackInfoTitle = item.title;
				// A null result blanks artist, album and year, so values from an earlier lookup
				// are overwritten.
				if (trackInfo != null)
        		{
					radio.trackInfoArtist = trackInfo.artist;
					radio.trackInfoAlbum = trackInfo.album;
					radio.trackInfoYear = trackInfo.year;
        		}
				else
				{
					radio.trackInfoArtist = "";
					radio.trackInfoAlbum = "";
					radio.trackInfoYear = "";
				}
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				radio.createTrackInfoData();
				radio.showingTrackInfo = true;
				radio.removePendingHandler();
        		radio.showDialog(2);
			}
		}
