package net.renvezo.oneuihometweaks
