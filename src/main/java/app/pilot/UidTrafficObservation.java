/*
 * Immutable value for one traffic reading: a boot id, elapsed milliseconds, and sent and received
 * byte counts. Equality, hashing and the text form all cover all four fields. Two readings with
 * different boot ids are never equal, even when their numbers match.
 */
package app.pilot;

import kotlin.jvm.internal.Intrinsics;

public final class UidTrafficObservation
{
	public final String bootId;
	public final long elapsedMs;
	public final long txBytes;
	public final long rxBytes;

	public UidTrafficObservation(String bootId, long elapsedMs, long txBytes, long rxBytes)
	{
		// A null bootId is rejected at construction, which lets equals and hashCode use it without
		// null checks.
		Intrinsics.checkNotNullParameter(bootId, "bootId");
        this.bootId = bootId;
        this.elapsedMs = elapsedMs;
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
	}

	public final boolean equals(Object other)
	{
		if (this == other)
		{
        	return true;
		}
        if (!(other instanceof UidTrafficObservation))
		{
        	return false;
		}
        UidTrafficObservation b = (UidTrafficObservation) other;
        String bootId = b.bootId;
        if (!Intrinsics.areEqual(this.bootId, bootId))
		{
          	return false;
		}
		else if (elapsedMs != b.elapsedMs)
		{
        	return false;
		}
        else if (txBytes != b.txBytes)
		{
        	return false;
		}
        else if (rxBytes != b.rxBytes)
        {
        	return false;
		}
		else
		{
        	return true;
		}
	}

	public final int hashCode()
	{
        // Combines the fields in order as ((bootId*31 + elapsed)*31 + tx)*31 + rx, with
        // Long.hashCode applied to each long.
        return Long.hashCode(rxBytes) + ((Long.hashCode(txBytes) + ((Long.hashCode(elapsedMs) + (bootId.hashCode() * 31)) * 31)) * 31);
	}

	public final String toString()
	{
		return "UidTrafficObservation(bootId=" + bootId + ", elapsedMs=" + elapsedMs + ", txBytes=" + txBytes + ", rxBytes=" + rxBytes + ")";
	}
}
