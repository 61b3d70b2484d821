/*
 * Binds a list of Profile records to swipeable card views, showing each profile's name, its city
 * with a distance, and its image. The user's own position is read from PreferenceUtils once, when
 * the adapter is built, so PreferenceUtils.init must have run before then. getView reuses recycled
 * views through a tagged ViewHolder and calls getDistance for each card whose coordinates are both
 * present.
 */
package com.selreno.mobologicsdating.swipeablecardmodule

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.models.Profile
import com.selreno.mobologicsdating.utils.GlideApp
import com.selreno.mobologicsdating.utils.PreferenceUtils
import kotlin.math.roundToInt

class ProfilesCardAdapter(private val context: Context, private val profiles: List<Profile>): BaseAdapter() {

    var myLat = PreferenceUtils.getLatitude().toDouble()
    var myLong = PreferenceUtils.getLongitude().toDouble()
    override fun getCount(): Int = profiles.size

    override fun getItem(index: Int): Any = profiles[index]


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertViewCopy = convertView
        val viewHolder: ViewHolder
        if (convertViewCopy == null) {
            val inflater = LayoutInflater.from(context)
            convertViewCopy = inflater.inflate(R.layout.profile_card_layout, parent, false)!!
            viewHolder = ViewHolder(convertViewCopy)
            // Storing the holder on the view lets a recycled view skip the findViewById lookups in
            // the else branch.
            convertViewCopy.tag = viewHolder
        } else {
            viewHolder = convertViewCopy.tag as ViewHolder
        }

        val model = getItem(position) as Profile
        viewHolder.username.text = model.displayName
        // A profile missing either coordinate has no distance.
        if (model.lat == "" || model.long == ""){
            viewHolder.profileCity.text = model.city+", distance unknown"
        }else{
            viewHolder.profileCity.text = model.city+", "+getDistance(model.lat, model.long) +" km away"
        }
        // The placeholder image shows until Glide finishes loading imgurl into the card.
        GlideApp.with(context).load(model.imgurl).placeholder(R.drawable.default_profile_image).into(viewHolder.profileImage)
        return convertViewCopy
    }

    // Distance from the stored own position in whole kilometres
    private fun getDistance(latString: String, longString: String): String {
        val locationA = Location("locationA")
        locationA.latitude = myLat
        locationA.longitude = myLong
        val locationB = Location("locationB")
        // This text is returned unchanged when either coordinate string is empty.
        var km = "Unknown Distance"
        if (latString != "" && longString != ""){
            locationB.latitude = latString.toDouble()
            locationB.longitude = longString.toDouble()
            val distance = locationA.distanceTo(locationB)
            // Converts metres to kilometres, rounded to the nearest whole number: 12,600 m gives
            // 12.6 and then "13", while 12,400 m gives "12".
            km = ( (distance/1000).roundToInt() ).toString()
        }
        return km
    }

    /**
     * The position doubles as the item id.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    private class ViewHolder(view: View) {
        var username: TextView = view.findViewById(R.id.profile_name)
        var profileImage: ImageView = view.findViewById(R.id.profile_image)
        var profileCity: TextView = view.findViewById(R.id.profile_city)
    }
}
