package app.alveria.core.logs

import app.alveria.core.drivers.Drivers

// the driver whose id is [played] sorts before the others
internal fun PhoneComparator(played: String) = Comparator<Drivers.Driver> { first, second ->
    (first.id != played).compareTo(second.id != played)
}
