// Stand-in for the geocoding service behind android.location.Geocoder, which can't be had here: a Robolectric
// shadow, registered for every run in src/test/resources/robolectric.properties, over a table of the places that
// the server replacement seeds.
package ceslogistics.geocoder;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PlacesGeocoder {
    /** address|latitude|longitude of each address that stubs/server seeds. */
    private static final String[] PLACES = {
        "深圳市福田区华强北路1001号|22.5475|114.0855",
        "深圳市南山区科技园南区6号|22.5310|113.9470",
        "深圳市南山区科技园北区12号|22.5520|113.9450",
        "东莞市长安镇振安路88号|22.8160|113.8040",
        "香港新界葵涌货柜码头路9号|22.3580|114.1250",
        "香港葵涌货柜码头3号闸口|22.3500|114.1230",
        "广州市白云区机场路300号|23.1870|113.2650",
        "落马洲仓|22.5140|114.0700",
        "大浪仓库|22.6400|114.0200"};
    /** A fix farther than this from every place, in metres, has no address. */
    private static final float NEAR = 500;

    /** The place of that exact address, or none. */
    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (String place : PLACES) {
            if (place.startsWith(name + "|")) {
                found.add(address(place.split("\\|")));
            }
        }
        return found;
    }

    /** The place nearest to the point, when it lies within NEAR. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        String[] nearest = null;
        float best = NEAR;
        float[] distance = new float[1];
        for (String place : PLACES) {
            String[] p = place.split("\\|");
            Location.distanceBetween(latitude, longitude, Double.parseDouble(p[1]), Double.parseDouble(p[2]), distance);
            if (distance[0] <= best) {
                best = distance[0];
                nearest = p;
            }
        }
        if (nearest != null) {
            found.add(address(nearest));
        }
        return found;
    }

    private static Address address(String[] place) {
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setAddressLine(0, place[0]);
        address.setLatitude(Double.parseDouble(place[1]));
        address.setLongitude(Double.parseDouble(place[2]));
        return address;
    }
}
