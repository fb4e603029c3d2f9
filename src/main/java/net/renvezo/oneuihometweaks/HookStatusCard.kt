package net.renvezo.oneuihometweaks

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.card.MaterialCardView

/**
 * One status card of MainStatusUi: its title, the status label, an icon for the state and the
 * host's detail text when there is any.
 */
class HookStatusCard(context: Context, @StringRes title: Int) : MaterialCardView(context) {
    private val icon = ImageView(context)
    private val label = TextView(context)
    private val detail = TextView(context)

    init {
        val dp = resources.displayMetrics.density
        val pad = (16 * dp).toInt()
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = (8 * dp).toInt() }
        val text = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                setText(title)
                setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium)
            })
            addView(label)
            addView(detail)
        }
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(icon, LinearLayout.LayoutParams((24 * dp).toInt(), (24 * dp).toInt()).apply { marginEnd = pad })
            addView(text)
        })
        update(R.string.status_unconfirmed, "", false, "")
    }

    /** [active] is the feature's switch; a feature switched off shows the off icon whatever its state. */
    fun update(@StringRes label: Int, state: String, active: Boolean, detail: String) {
        this.label.setText(label)
        icon.setImageResource(when {
            !active -> R.drawable.status_off
            state == "ACTIVE" -> R.drawable.status_ok
            state == "ERROR" -> R.drawable.status_error
            state == "CRASH_GUARD" -> R.drawable.status_shield
            state.isEmpty() -> R.drawable.status_wait
            else -> R.drawable.status_off
        })
        this.detail.text = detail
        this.detail.visibility = if (detail.isEmpty()) GONE else VISIBLE
    }
}
