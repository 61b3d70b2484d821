/*
 * Shows a list of profiles in a RecyclerView, one row per Profile with name, city and photo, and
 * opens a chat screen when a row is tapped. onCreateViewHolder inflates each row, and
 * onBindViewHolder fills it from usersList and wires the tap through ViewHolder.bindView. Each tap
 * also shows an interstitial ad. The list passed in is kept and changed in place by addItem and
 * setUsers, and each of them calls notifyDataSetChanged so every visible row is rebound.
 */
package com.selreno.mobologicsdating.adapters

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.signature.ObjectKey
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.ads.InterstitialAdSingleton
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.models.Profile
import com.selreno.mobologicsdating.utils.GlideApp

class UsersListAdapter(val context: Context, val usersList: MutableList<Profile>) :
        RecyclerView.Adapter<UsersListAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.user_item_layout, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val profile = usersList[position]
        holder.nameTextView.text = profile.displayName
        // The second text view, named for a last message, shows the profile's city.
        holder.lastMessage.text = profile.city

        // The tap listener captures this position, and it is refreshed on every rebind that
        // addItem or setUsers triggers.
        holder.bindView(position)

        // Signature changes once a day so cached profile images are refreshed daily
        GlideApp.with(context)
                .load(profile.imgurl)
                .placeholder(R.drawable.default_profile_image)
                .signature(ObjectKey(System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS))
                .into(holder.profileImage)

    }

    override fun getItemCount(): Int {
        return usersList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.name)
        val lastMessage: TextView = itemView.findViewById(R.id.lastMessage)
        val profileImage: ImageView = itemView.findViewById(R.id.profileImage)


        fun bindView(value: Int) {
            itemView.setOnClickListener {
                val intent = Intent(context, ChatActivity::class.java)
                // The profile is read from usersList when the tap happens, using the position
                // captured at bind time.
                val profile = usersList[value]
                // ChatActivity receives the profile's uniqueId under the key "username", along
                // with its display name and image URL, all under these string keys.
                intent.putExtra("username", profile.uniqueId)
                intent.putExtra("displayname", profile.displayName)
                intent.putExtra("imgurl", profile.imgurl)


                context.startActivity(intent)
                // The ad is requested right after the chat activity is started.
                showInterstitial()
            }
        }



        internal fun showInterstitial() {
            InterstitialAdSingleton.getInstance(context).showInterstitial()
        }

    }




    fun addItem(profile: Profile){
        usersList.add(profile)
        notifyDataSetChanged()
    }

    /**
     * Replaces the contents of the shared usersList in place instead of swapping the reference, so
     * the caller's list changes too.
     */
    fun setUsers(newUsers: MutableList<Profile>){
        if(!usersList.isEmpty()){
            usersList.clear()
        }

        usersList.addAll(newUsers)
        notifyDataSetChanged()
    }

    private fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    private fun log(message: String) {
        Log.e("ChatListAdapter", message)
    }
}
