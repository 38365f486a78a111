package it.selvitro.gest.data.model
