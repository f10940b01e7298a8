/*
 * Receives one ShoutcastInfoTask's results for a single AudioItem. It passes track info to the
 * Radio233900 with that item, and it keeps error text in lastBadHtml only for the two status codes
 * checked.
 */
package net.mivorio.dev260045.app804495;

		final class TrackInfoLoadListener implements ShoutcastInfoTask.DialogListener
		{
			final Radio233900 radio;
			final AudioItem item;
			TrackInfoLoadListener(Radio233900 radio, AudioItem item)
			{
				super();
				this.radio = radio;
				this.item = item;
			}

	        @Override
	        public final void onError(
	                final String docText, final int tempStatus)
	        {
				// Only these two statuses keep the returned text
				if ((tempStatus != -3) && (tempStatus != -1))
				{
					return;
				}
				radio.lastBadHtml = docText;
	        }

	        @Override
	        public final void onTrackInfo(TrackInfo2 trackInfo)
	        {
	            radio.handleLoadedTrackInfo(item, trackInfo);
	        }
		}
