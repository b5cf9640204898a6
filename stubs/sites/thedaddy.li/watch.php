<html><iframe src="/premiumtv/daddylivehd.php?id=820" allowfullscreen></iframe></html>
