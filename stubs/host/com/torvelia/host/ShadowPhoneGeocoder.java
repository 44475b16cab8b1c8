// Stand-in for the phone's geocoder (android.location.Geocoder). Robolectric's ShadowGeocoder keeps its
// addresses per Geocoder, while the app makes a new Geocoder for each look-up; here every Geocoder answers
// with the addresses set for the run (none until setAddresses).
package com.torvelia.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(Geocoder.class)
public class ShadowPhoneGeocoder {

    private static List<Address> addresses = new ArrayList<>();

    /** The addresses every look-up answers with, nearest first. */
    public static void setAddresses(List<Address> list) {
        addresses = new ArrayList<>(list);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }

    @Resetter
    public static void reset() {
        addresses = new ArrayList<>();
    }
}
