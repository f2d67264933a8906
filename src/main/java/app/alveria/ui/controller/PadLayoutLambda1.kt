package app.alveria.ui.controller
