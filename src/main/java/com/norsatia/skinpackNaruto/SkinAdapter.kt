/*
 * Fills the grid cells from the skin list. Each bind decodes the thumbnail from assets/thumbs,
 * sets the name, and picks the star icon from the shared `prefs`. Tap and long-press handlers read
 * the holder's position when the event fires, not when the cell was bound. The star is only
 * redrawn on a rebind, so a favourite change shows only after the caller notifies the adapter.
 */
package com.norsatia.skinpackNaruto

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.skin_item.view.*

/**
 * Shows each skin's thumbnail, name and favourite star. Taps and long presses report the cell's
 * position in the list handed in.
 */
class SkinAdapter(
    val context: Context,
    val skins: ArrayList<Skin>,
    val clickListener: (Int) -> Unit,
    val longClickListener: (Int) -> Boolean
) : RecyclerView.Adapter<SkinAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * Passing false leaves attaching the inflated cell to the RecyclerView itself.
         */
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.skin_item, parent, false))
    }

    override fun getItemCount(): Int = skins.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val skin = skins[position]
        holder.itemView.run {
            // The thumbnail is decoded again on every bind, on the calling thread; `use` closes
            // the asset stream even if decoding throws.
            context.assets.open("thumbs/${skin.thumbFile}").use {
                thumb.setImageBitmap(BitmapFactory.decodeStream(it))
            }
            name.text = skin.name
            // This needs `prefs` to be set already, which `App.onCreate` does.
            star.setImageResource(if (prefs.isFav(skin.id)) R.drawable.fav else R.drawable.fav_un)
            // Each rebind replaces the previous listeners, so a recycled cell never reports its
            // old skin.
            setOnClickListener { clickListener(holder.adapterPosition) }
            setOnLongClickListener { longClickListener(holder.adapterPosition) }
        }
    }
}
