<html><script>var source = 'https://dembed.st/premium820/index.m3u8';</script></html>
