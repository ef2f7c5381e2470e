package app.torvimex.desktop

/** Run the scripted tour against the given state. */
internal suspend fun startShotTour(state: DeskState) = ShotTour.run(state)
