# Calls the system.dnp3 script functions on the example's DNP3 device "Dnp3Rtu" (the outstation stand-in on port 20000).
import time

device = 'Dnp3Rtu'

# Freeze all counters, then counter 1 and analog inputs 0-1 (frozen copies appear as FrozenCounter / FrozenAnalogInput)
system.dnp3.freezeCounters(device, [])
system.dnp3.freezeAnalogs(device, [0, 1])
# Freeze counters 0 and 1 in a second from now, then every minute
system.dnp3.freezeCountersAtTime(device, long(time.time() * 1000) + 1000, 60000, [0, 1])

# Analog output 0: direct operate, then select-before-operate (value, then variation 1 = 32-bit integer)
print 'directOperateAnalog ->', system.dnp3.directOperateAnalog(device, 0, 450)
print 'selectOperateAnalog ->', system.dnp3.selectOperateAnalog(device, index=0, value=460, variation=1)

# Binary outputs: latch output 0 on (CROB), then latch outputs 1 and 2 off (pattern control block + mask)
print 'directOperateBinary ->', system.dnp3.directOperateBinary(device, [0], system.dnp3.LATCH_ON, system.dnp3.NUL, 1, 0, 0)
print 'selectOperateBinary ->', system.dnp3.selectOperateBinary(device, [1, 2], system.dnp3.LATCH_OFF)
