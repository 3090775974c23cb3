#!/usr/bin/env python3
"""Stand-in for a bank of GSM modems (a device): one pseudo-terminal per modem, linked as the
first free /dev/ttyUSB<n> names, answering AT commands line by line.

Usage: python3 stubs/modem_bank.py [--operator NAME] [--no-sim NUMBER ...] NUMBER [NUMBER ...]
Needs root to make the links in /dev; removes them when it ends (Ctrl+C or SIGTERM).
"""
import argparse
import os
import select
import signal
import sys
import termios
import time
import tty

RING_PERIOD = 1.0
CALL_LIMIT = 60.0
CTRL_Z = b"\x1a"


def same_number(a, b):
    return a.replace("+7", "8") == b.replace("+7", "8")


def say(text):
    print(text, flush=True)


class Modem:
    def __init__(self, index, number, operator, sim):
        self.number = number
        self.operator = operator
        self.sim = sim
        self.ccid = "8970" + str(index + 1).zfill(15)
        self.master, slave = os.openpty()
        tty.setraw(slave)
        self.slave_name = os.ttyname(slave)
        # the bank does not hold the slave: a closed port then shows as a hang-up on the master
        os.close(slave)
        os.set_blocking(self.master, False)
        self.link = None
        self.buffer = b""
        self.sms_length = None
        self.was_open = False

    def is_open(self):
        poller = select.poll()
        poller.register(self.master, select.POLLIN)
        return not any(event & select.POLLHUP for _, event in poller.poll(0))

    def drop_unread(self):
        """Answers the port did not read before it closed are dropped, as on a serial port."""
        try:
            fd = os.open(self.slave_name, os.O_RDWR | os.O_NOCTTY | os.O_NONBLOCK)
            termios.tcflush(fd, termios.TCIFLUSH)
            os.close(fd)
        except OSError:
            pass

    def write(self, data):
        if self.is_open():
            try:
                os.write(self.master, data)
            except OSError:
                pass

    def answer(self, *lines):
        self.write(b"".join(b"\r\n" + line.encode() + b"\r\n" for line in lines))


class Bank:
    def __init__(self, modems):
        self.modems = modems
        self.calls = []  # [caller, callee or None, ends at, next ring at]
        self.sms_reference = 0

    def modem_by_number(self, number):
        return next((m for m in self.modems if same_number(m.number, number)), None)

    def end_calls(self, modem):
        self.calls = [c for c in self.calls if modem not in (c[0], c[1])]

    def command(self, modem, line):
        text = line.decode(errors="replace").strip()
        upper = text.upper()
        if not upper.startswith("AT"):
            modem.answer("ERROR")
        elif upper.startswith("AT+CMGS="):
            modem.sms_length = upper[8:]
            modem.write(b"\r\n> ")
        elif upper == "AT+COPS?":
            modem.answer('+COPS: 0,0,"%s"' % modem.operator, "OK") if modem.sim else modem.answer("+CME ERROR: 10")
        elif upper == "AT+CCID":
            modem.answer("+CCID: " + modem.ccid, "OK") if modem.sim else modem.answer("+CME ERROR: 10")
        elif upper.startswith("ATH"):
            self.end_calls(modem)
            modem.answer("OK")
        elif upper.startswith("ATD"):
            self.dial(modem, text[3:].rstrip(";").strip())
        else:
            modem.answer("OK")

    def dial(self, modem, number):
        if not modem.sim:
            modem.answer("+CME ERROR: 10")
            return
        if same_number(modem.number, number):
            modem.answer("NO CARRIER")
            return
        modem.answer("OK")
        callee = self.modem_by_number(number)
        now = time.monotonic()
        if callee is None:
            say("phone %s: incoming call from %s" % (number, modem.number))
            self.calls.append([modem, None, now + CALL_LIMIT, None])
        elif callee.sim:
            self.calls.append([modem, callee, now + CALL_LIMIT, now + RING_PERIOD])

    def sms(self, modem, pdu):
        modem.sms_length = None
        self.sms_reference += 1
        try:
            number, text = decode_pdu(pdu)
            say("SMS from %s to %s: %s" % (modem.number, number, text))
        except (ValueError, IndexError):
            say("SMS from %s: unreadable PDU %s" % (modem.number, pdu))
        modem.answer("+CMGS: %d" % self.sms_reference, "OK")

    def receive(self, modem, data):
        modem.buffer += data
        while True:
            if modem.sms_length is not None:
                if CTRL_Z not in modem.buffer:
                    return
                pdu, modem.buffer = modem.buffer.split(CTRL_Z, 1)
                self.sms(modem, pdu.decode(errors="replace").strip())
                continue
            ends = [i for i in (modem.buffer.find(b"\r"), modem.buffer.find(b"\n")) if i >= 0]
            if not ends:
                return
            line, modem.buffer = modem.buffer[:min(ends)], modem.buffer[min(ends) + 1:]
            if line.strip():
                self.command(modem, line)

    def ring(self):
        now = time.monotonic()
        self.calls = [c for c in self.calls if c[2] > now]
        for call in self.calls:
            if call[1] is not None and call[3] <= now:
                call[3] = now + RING_PERIOD
                call[1].answer("RING", '+CLIP: "%s",129' % call[0].number)

    def run(self):
        while True:
            poller = select.poll()
            for modem in self.modems:
                if modem.is_open():
                    poller.register(modem.master, select.POLLIN)
            poller.poll(100)
            for modem in self.modems:
                closed = not modem.is_open()
                # what a port sent just before it closed (ATH) is still read
                while True:
                    try:
                        data = os.read(modem.master, 4096)
                    except OSError:
                        break
                    if not data:
                        break
                    self.receive(modem, data)
                if closed and modem.was_open:
                    modem.drop_unread()
                modem.was_open = not closed
            self.ring()


def decode_pdu(pdu):
    """SMS-SUBMIT PDU: destination number and UCS2 (or plain hex) text."""
    octets = bytes.fromhex(pdu)
    pos = 1 + octets[0]
    first = octets[pos]
    digits = octets[pos + 2]
    address = octets[pos + 4:pos + 4 + (digits + 1) // 2].hex().upper()
    number = "".join(address[i + 1] + address[i] for i in range(0, len(address), 2))[:digits]
    if octets[pos + 3] == 0x91:
        number = "+" + number
    pos += 4 + (digits + 1) // 2
    coding = octets[pos + 1]
    pos += 2
    pos += {0x10: 1, 0x18: 7, 0x08: 7}.get(first & 0x18, 0)
    length = octets[pos]
    data = octets[pos + 1:pos + 1 + length]
    return number, data.decode("utf-16-be") if coding & 0x0C == 0x08 else data.hex()


def main():
    parser = argparse.ArgumentParser(description="Stand-in for a bank of GSM modems on /dev/ttyUSB<n>.")
    parser.add_argument("numbers", nargs="+", help="one phone number per modem")
    parser.add_argument("--operator", default="MTS", help="operator name in +COPS")
    parser.add_argument("--no-sim", action="append", default=[], help="number of a modem without a SIM")
    args = parser.parse_args()
    modems = [Modem(i, n, args.operator, n not in args.no_sim) for i, n in enumerate(args.numbers)]

    def remove_links(*_):
        for m in modems:
            if m.link and os.path.islink(m.link):
                os.unlink(m.link)
        sys.exit(0)

    signal.signal(signal.SIGTERM, remove_links)
    signal.signal(signal.SIGINT, remove_links)
    index = 0
    for modem in modems:
        while os.path.lexists("/dev/ttyUSB%d" % index):
            index += 1
        modem.link = "/dev/ttyUSB%d" % index
        os.symlink(modem.slave_name, modem.link)
        say("modem %s: %s%s" % (modem.number, modem.link, "" if modem.sim else " (no SIM)"))
    say("ready")
    try:
        Bank(modems).run()
    finally:
        remove_links()


if __name__ == "__main__":
    main()
