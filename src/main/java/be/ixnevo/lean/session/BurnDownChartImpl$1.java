package be.ixnevo.lean.session;

class BurnDownChartImpl$1 {
}
