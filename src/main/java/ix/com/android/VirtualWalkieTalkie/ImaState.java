package ix.com.android.VirtualWalkieTalkie;

//This is the current state of the decoder
class ImaState	
    {
    int index;
    int previousValue;

	/**
	 * A new decoder starts with index and previous value at zero.
	 */
	public ImaState()
		{
		index = 0;
		previousValue = 0;
		}
    }
