package app.time2

class SystemClock2 : Clock {
    /**
     * Each call asks for a fresh value; nothing is cached here.
     */
    override fun now(): g30.d_2 = g30.a_2.a.a()
}
