package it.selvitro.gest.ui.today
