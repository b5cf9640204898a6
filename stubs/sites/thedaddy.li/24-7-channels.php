<html><body>
<a href="/watch.php?id=51" class="card"> <div class="card__title">ESPN USA</div></a>
<a href="/watch.php?id=60" class="card"> <div class="card__title">Sky Sports News UK</div></a>
<a href="/watch.php?id=70" class="card"> <div class="card__title">Sky Sports Deportes</div></a>
<a href="/watch.php?id=80" class="card"> <div class="card__title">Channel Nowhere</div></a>
</body></html>
