package com.android.server.wm

import android.content.Context
import android.os.Binder
import android.os.Parcel

/** Stands in for system_server's task manager: the focus dispatch hooks its onTransact. */
class ActivityTaskManagerService(@JvmField val mContext: Context) : Binder() {
    public override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = super.onTransact(code, data, reply, flags)
}
