@file:JvmName("CalendarAdapterKt")

package com.evririo.projects.page.calendar

import android.annotation.SuppressLint
import java.text.SimpleDateFormat

@SuppressLint("SimpleDateFormat")
val LIST_DATE_FORMAT = SimpleDateFormat("dd\nMMM")
