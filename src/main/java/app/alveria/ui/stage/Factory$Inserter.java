package app.alveria.ui.stage;
